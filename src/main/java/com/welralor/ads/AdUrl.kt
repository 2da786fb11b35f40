package com.welralor.ads

// Whether [url] may be opened as an ad destination: no whitespace or control
// characters, a scheme that is not refused, and something after the scheme
// besides slashes.
fun isSafeAdUrl(url: String): Boolean {
    // Everything at or below space covers space and every C0 control; DEL is the only control
    // above it.
    if (url.any { it <= ' ' || it == '\u007F' }) return false
    // An absolute URL starts with a scheme followed by ':'; anything without one is refused.
    val (scheme, rest) = SCHEME.find(url)?.destructured ?: return false
    // Schemes are case-insensitive, so "JavaScript:" is refused too.
    if (scheme.lowercase() in REFUSED_SCHEMES) return false
    // Real content behind the scheme, too: "https:", bare or in slashes, names nowhere.
    return rest.trimStart('/').isNotEmpty()
}

// Splits a URL into its scheme and the rest.
private val SCHEME = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*):(.+)$")

// Schemes an ad destination must never use.
private val REFUSED_SCHEMES = setOf(
    "intent",
    "android-app",
    "javascript",
    "file",
    "content",
    "data",
    "blob",
    "jar",
    "about",
)
