package io.nekohasekai.sagernet.cabinet

/** The cabinet's session: a short-lived access token and the rotating refresh token. */
data class TokenPair(
    val accessToken: String,
    val refreshToken: String,
)
