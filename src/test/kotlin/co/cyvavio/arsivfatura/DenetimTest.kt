package co.cyvavio.arsivfatura

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric here too, so that no test loads Android's classes outside its sandbox.
@RunWith(RobolectricTestRunner::class)
class DenetimTest {
    @Test fun ulkeler() {
        assertEquals("Türkiye", Ulkeler.bul(" TÜRKİYE "))
        assertEquals("Çin Halk Cumhuriyeti", Ulkeler.bul("cin halk cumhuriyeti"))
        assertNull(Ulkeler.bul("Atlantis"))
        assertTrue(Ulkeler.gecerli("Türkiye"))
        assertFalse(Ulkeler.gecerli("türkiye"))
        assertEquals("Türkiye", Ulkeler.mrzUyruk("tur<<"))
        assertNull(Ulkeler.mrzUyruk("<<"))
    }

    @Test fun numaralar() {
        assertTrue(Ayristirici.vknGecerli("1234567890"))
        assertFalse(Ayristirici.vknGecerli("1234567891"))
        assertTrue(Ayristirici.tcknGecerli("10000000146"))
        assertFalse(Ayristirici.tcknGecerli("10000000147"))
        assertTrue(Ayristirici.noGecerli("10000000146") && Ayristirici.noGecerli("1234567890"))
        assertFalse(Ayristirici.noGecerli("123456789"))
        // ICAO 9303 örneği: belge no L898902C3 → 6, doğum 740812 → 2
        assertEquals(6, KimlikAyristirici.mrzSaglama("L898902C3"))
        assertEquals(2, KimlikAyristirici.mrzSaglama("740812"))
        assertEquals("L898902<<C", KimlikAyristirici.mrzTemizle("l898 902«c"))
    }
}
