package io.nekohasekai.sagernet.ui

// Runs one of three MainActivity callbacks, chosen by classId.
class MainActivityLambda9(
    private val activity: MainActivity,
    private val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Any classId other than 0 or 1 falls through to the third callback.
        return when (classId) {
            0 -> MainActivity.lambda9Case0(activity)
            1 -> MainActivity.lambda9Case1(activity)
            else -> MainActivity.lambda9Case2(activity)
        }
    }
}
