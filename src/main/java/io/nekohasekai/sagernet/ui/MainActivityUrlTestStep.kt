/*
 * Forwards to MainActivity.urlTest and suspends until it returns its Int result.
 */
package io.nekohasekai.sagernet.ui

suspend fun MainActivity.urlTestStep(): Int = urlTest()
