/*
 * Wraps an Int chosen at construction into a callable that forwards to one of thirty parameterless
 * static members of DataStore. Because the id alone picks the target, this one class can be reused
 * wherever a no-argument supplier is needed. The mapping from id to member is fixed in the when
 * below, and callers depend on it.
 */
package io.nekohasekai.sagernet.database

/**
 * classId never changes after construction, so repeated invocations of the same instance always
 * hit the same member.
 */
class DataStoreLambda3(val classId: Int) : () -> Any? {
    /**
     * The chosen member is called afresh on every invoke, and its result is returned untouched as
     * Any?, leaving any cast to the caller.
     */
    override fun invoke(): Any? {
        // Ids 0 to 28 select distinct members. Anything outside that range, for example -1 or 40,
        // takes the else branch, so the fallback member runs instead of an error being raised.
        when (classId) {
            0 -> return DataStore.`$r8$lambda$tsftmBufSgsGwjD0erKozaM_7Gs`()
            1 -> return DataStore.`$r8$lambda$J_euxDqheMCPOhEraVtzDnEdUv4`()
            2 -> return DataStore.`$r8$lambda$eYT8Gbu9_hJYAIIfJ0BcaHwiBhg`()
            3 -> return DataStore.`$r8$lambda$T3J6eMN82zz5yLIamxHuL2WfZOU`()
            4 -> return DataStore.`$r8$lambda$2bo7x9RuCEIPnoG_VcmnvXDS7oQ`()
            5 -> return DataStore.`$r8$lambda$Txo_qdOQ0y0pLUaGDrmBh_BYI2M`()
            6 -> return DataStore.`$r8$lambda$BJmgkeI42yR80DrF2aHhwjUmzl4`()
            7 -> return DataStore.`$r8$lambda$7VYnWyJMyumzf2V_WbmopX76EO4`()
            8 -> return DataStore.`$r8$lambda$mbTFEse6HIPsL2K8gYqwZUfn_EI`()
            9 -> return DataStore.`$r8$lambda$ukF91_Qi2AdNXPMZPpYFPprl_Bw`()
            10 -> return DataStore.`$r8$lambda$X_qfsUgWWfaDzvMCeYuWc_ApIa8`()
            11 -> return DataStore.`$r8$lambda$g8DVB_CXRGk_WtULGglkpHcJDjI`()
            12 -> return DataStore.`$r8$lambda$CofsHDURAx4pH3HRv6wno_Gzq_4`()
            13 -> return DataStore.`$r8$lambda$jjqpxNhncUuaefZJPoT0jtZNkDc`()
            14 -> return DataStore.`$r8$lambda$CKRXVA7RuJOC41kGHAPgtEAJt6g`()
            15 -> return DataStore.`$r8$lambda$KBjUJdU_T7EkjGpqWXTwfd8S3Eo`()
            16 -> return DataStore.`$r8$lambda$_XwQkoZkjH2opBAGJKP58Bfo0EE`()
            17 -> return DataStore.`$r8$lambda$yYHrvTSMGFvE1Hi09K0Lpg7e8UE`()
            18 -> return DataStore.`$r8$lambda$o0GlUM_h52QLuvHkZe_e2g3VWwg`()
            19 -> return DataStore.`$r8$lambda$6RNN1dp3lyXwImK58Ogux1RIzQs`()
            20 -> return DataStore.`$r8$lambda$xsgJBYwgc38wrz1CDCD7iByHavM`()
            21 -> return DataStore.`$r8$lambda$vuUvlvTvs5XYKvv6RDoj3yi4S8Q`()
            22 -> return DataStore.`$r8$lambda$0qOvSy60lQnCmwTLMw7zjO85tdM`()
            23 -> return DataStore.`$r8$lambda$OdmzKYzZrhxfBrbFh5nwjQ_ZtgM`()
            24 -> return DataStore.`$r8$lambda$M1wiXqQCmfeETCLy3vhg9vKj0nE`()
            25 -> return DataStore.`$r8$lambda$I_8R4QidD2m4uVUjmsgkCnKgY3k`()
            26 -> return DataStore.`$r8$lambda$a0I0uhUbuTASgJl1yc8YI4sfZng`()
            27 -> return DataStore.`$r8$lambda$YW_DvUMEYzXGPE2Y_oO2uBd9PA4`()
            28 -> return DataStore.`$r8$lambda$4eXt9DmYge0012TXRJssLtzJxrM`()
            else -> return DataStore.`$r8$lambda$KDylKV2vKnkBOGVUYnq0zmnRXeI`()
        }
    }
}
