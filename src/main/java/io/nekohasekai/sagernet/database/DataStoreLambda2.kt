/*
 * Acts as a no-argument function whose target is chosen by a constructor integer, and every branch
 * calls a parameterless static member of DataStore. Whoever builds an instance picks the id, so
 * the id-to-member numbering is the contract between this class and its callers. Reordering
 * branches silently swaps which member each existing id reaches.
 */
package io.nekohasekai.sagernet.database

/**
 * The only state is the immutable classId, so equal ids always behave alike, and instances can be
 * shared freely.
 */
class DataStoreLambda2(val classId: Int) : () -> Any? {
    /**
     * Each call runs the selected member anew and passes its result straight back as Any?, with no
     * caching or conversion.
     */
    override fun invoke(): Any? {
        // Ids 0 through 28 map one-to-one onto distinct members. Every other Int, negative or 29
        // and up, lands in the else branch, so a bad id never fails here but quietly invokes that
        // last member.
        when (classId) {
            0 -> return DataStore.`$r8$lambda$ng16YyqlILQh2sbyipvHi4stc90`()
            1 -> return DataStore.`$r8$lambda$hGlOuhHBlW2OR_w0q0wDDBelHeY`()
            2 -> return DataStore.`$r8$lambda$9ISBXcXupyaMlg4K1_8M_jpTcTk`()
            3 -> return DataStore.`$r8$lambda$FEV2Yks69nwLzlZU0ASnDNVrQ2A`()
            4 -> return DataStore.`$r8$lambda$0OC6CrrtjXsjxj0wFtA8npQcGb4`()
            5 -> return DataStore.`$r8$lambda$Q1_IPTNbzkEWxgNs6zg97x4iHYg`()
            6 -> return DataStore.`$r8$lambda$HFMVDeUUR6MvfJXIYr12OMXUvaE`()
            7 -> return DataStore.`$r8$lambda$lLaYewnuVjhCOEAcpLpDVTWydaU`()
            8 -> return DataStore.`$r8$lambda$Du_L10ig8Fb4Jo1LKmDC7JmxQlQ`()
            9 -> return DataStore.`$r8$lambda$wqDHqVB2kplzqZ7l2qvqq8b3Bfs`()
            10 -> return DataStore.`$r8$lambda$t_H8HdOCe0i80lYhQ9FmDZcRXMw`()
            11 -> return DataStore.`$r8$lambda$KMMu4SkNRHNwqVKLrP193SLr2Qs`()
            12 -> return DataStore.`$r8$lambda$YI3IAgmEjODSNOgHKKOp4EjRVt8`()
            13 -> return DataStore.`$r8$lambda$iCHRPxNYN6mjUpdJOME9TD43uxU`()
            14 -> return DataStore.`$r8$lambda$6dU2_xZAANfPyiD0FwpKzN5Ybwk`()
            15 -> return DataStore.`$r8$lambda$1lFohS4EI9FDLxWaoo1JNWaLFJ8`()
            16 -> return DataStore.`$r8$lambda$M8wMun5FOpgatfF9wt8k0Qx_20M`()
            17 -> return DataStore.`$r8$lambda$Ne3C62i3_OnHaU1_s0vKJNgE2zo`()
            18 -> return DataStore.`$r8$lambda$ekXnxMsDx73uBIG3dCZV5vt0fig`()
            19 -> return DataStore.`$r8$lambda$o4yUiqE1Ra77HHju9SC_4PLf7NY`()
            20 -> return DataStore.`$r8$lambda$_ZZf3r1Kj2gmMlPedJS57GaWf2E`()
            21 -> return DataStore.`$r8$lambda$Svsbi08e4PjT7SVvwXvR7IPyB2Q`()
            22 -> return DataStore.`$r8$lambda$_U0pURFBcPL3rQO4JM5jeSZ6THg`()
            23 -> return DataStore.`$r8$lambda$ZHsQYqgSZ3kzZm9mc0_Xh0Ud4eM`()
            24 -> return DataStore.`$r8$lambda$urMEAkcHNIG0G6oXgIgMO_zBwuM`()
            25 -> return DataStore.`$r8$lambda$EERvLs4rCOF3K6XUaT3oqE_2hL0`()
            26 -> return DataStore.`$r8$lambda$HdmE1hqgvCwdgzAXjwpkdIhQiUA`()
            27 -> return DataStore.`$r8$lambda$f2EdaELDfRZjVmCg3dUGUHJZs04`()
            28 -> return DataStore.`$r8$lambda$QOxzvpDvti9esb_SDabZ8ND_AAI`()
            else -> return DataStore.`$r8$lambda$_iWzBQn17uGTaarU7Ld02_q3SHM`()
        }
    }
}
