/*
 * Lets a single integer, fixed at construction, stand for one of thirty no-argument calls into
 * DataStore, so the object behaves as a plain supplier. The when block is the whole mapping: each
 * id names exactly one static member. Changing the order of its branches changes what existing ids
 * return.
 */
package io.nekohasekai.sagernet.database

/**
 * The read-only classId is the sole field, so an instance's target is settled when it is created
 * and never shifts.
 */
class DataStoreLambda6(val classId: Int) : () -> Any? {
    /**
     * No result is stored: every invoke calls the selected member again and hands back its value
     * as Any?.
     */
    override fun invoke(): Any? {
        // Ids 0 through 28 pick their own members. All other values, negatives included, go to the
        // else branch, so out-of-range ids quietly run the fallback rather than failing.
        when (classId) {
            0 -> return DataStore.`$r8$lambda$RGRDmeSLoEVpbEl0LLomgt02HEc`()
            1 -> return DataStore.`$r8$lambda$UWyFArGnsSCKc8F_k6RsjT4PYAA`()
            2 -> return DataStore.`$r8$lambda$GcfmQJyqM9WjdLAWiiXvOKDMlSY`()
            3 -> return DataStore.`$r8$lambda$er1PnR99XrwtFVBTFIXAmPY5b7g`()
            4 -> return DataStore.`$r8$lambda$DzEsLu9__9snYQDgo4bAKfkphGk`()
            5 -> return DataStore.`$r8$lambda$nwvGK8aLL6XdRgc_5DLiY5PAIp4`()
            6 -> return DataStore.`$r8$lambda$bd50NiOSNo0Pfp1RSTezHg7pBKY`()
            7 -> return DataStore.`$r8$lambda$VJVOe9cQPB5SdCzErjnuXHOqFaw`()
            8 -> return DataStore.`$r8$lambda$Mtg9pKt1dP40bWzJMkNc3KyN49s`()
            9 -> return DataStore.`$r8$lambda$itTmOJmv_7uyRUtcHLj9WK0PSxs`()
            10 -> return DataStore.`$r8$lambda$GuDETYVQ2nbe7izO3K2d6P7i7ZU`()
            11 -> return DataStore.`$r8$lambda$_MNeOcPDTs5Q5_48919Jd6I9eGo`()
            12 -> return DataStore.`$r8$lambda$G4eTOPSKdgeutSlm_xDFnIjWFfs`()
            13 -> return DataStore.`$r8$lambda$EqrXmtfKpt0UYuxyBCw2WSIO89U`()
            14 -> return DataStore.`$r8$lambda$UK0Fl_ZX_5GDH_xTCISX8lzaVfo`()
            15 -> return DataStore.`$r8$lambda$_KHaU2VOcOJ5MnW_g3jrFHSY_iM`()
            16 -> return DataStore.`$r8$lambda$4C8xEgU50XCX18FVGYXybLBs6UQ`()
            17 -> return DataStore.`$r8$lambda$WW4EKcrAyesS0zwfSDccqDpIE1Q`()
            18 -> return DataStore.`$r8$lambda$KlaI1MqEx5Cgb6fARe149aVm5Cw`()
            19 -> return DataStore.`$r8$lambda$TGXJvmQlsRbbyyP34ANhP5rSnQg`()
            20 -> return DataStore.`$r8$lambda$ptfl_DSZZik4sdWESqPQI5fSZG0`()
            21 -> return DataStore.`$r8$lambda$KAmAaJZzl_Cl9shKxeOSYWHWy2Y`()
            22 -> return DataStore.`$r8$lambda$dZqUHl9XonO7Yd7lqBuq51u9Ptc`()
            23 -> return DataStore.`$r8$lambda$SSCVqddzgcThHmINdrN6nkCsyUw`()
            24 -> return DataStore.`$r8$lambda$gwkBnEUuE_DOIdsqKEx6MMQ897Y`()
            25 -> return DataStore.`$r8$lambda$7qdsGgH1xtLuoqI_mcC5rAEpvcU`()
            26 -> return DataStore.`$r8$lambda$8TXIGTR8EjDAh480y7_Hy3YENfI`()
            27 -> return DataStore.`$r8$lambda$PtgdnOlBm4bxPv8D8n4Kgmqypac`()
            28 -> return DataStore.`$r8$lambda$ASzuyuFElEyozQJ2rA_B_M36_sM`()
            else -> return DataStore.`$r8$lambda$8UCUW_uXLY_n4lehWx3F7BcnyUI`()
        }
    }
}
