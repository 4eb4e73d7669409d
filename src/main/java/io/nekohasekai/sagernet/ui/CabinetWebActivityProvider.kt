/*
 * Returns one of four CabinetWebActivity values as an untyped lambda, picked by the id fixed at
 * construction.
 */
package io.nekohasekai.sagernet.ui

/**
 * Делегирует к поставщикам значений [CabinetWebActivity] по [classId].
 */
class CabinetWebActivityProvider(private val classId: Int, private val classRef: CabinetWebActivity) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            // Ids 0 to 2 map to project, store and session; any other id yields the initial URL.
            0 -> CabinetWebActivity.provideProject(classRef)
            1 -> CabinetWebActivity.provideStore(classRef)
            2 -> CabinetWebActivity.provideSession(classRef)
            else -> CabinetWebActivity.provideInitialUrl(classRef)
        }
    }
}
