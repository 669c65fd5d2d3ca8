/*
 * Exception with a message and an oturum flag, false by default.
 */
package co.cyvavio.arsivfatura

class GibHata(m: String, val oturum: Boolean = false) : Exception(m)
