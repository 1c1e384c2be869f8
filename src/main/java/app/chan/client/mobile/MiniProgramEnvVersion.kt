/*
 * Maps three environment strings to enum constants and parses them back through from.
 */
package app.chan.client.mobile

enum class MiniProgramEnvVersion(private val value: String) {
    DEVELOP(value = "develop"),
    TRIAL(value = "trial"),
    RELEASE(value = "release");

    companion object {
        /**
         * Matching is exact and case-sensitive. A null or any other string, such as "Release",
         * gives null.
         */
        fun from(v: String?) = when (v) {
            DEVELOP.value -> {
                DEVELOP
            }
            TRIAL.value -> {
                TRIAL
            }
            RELEASE.value -> {
                RELEASE
            }
            else -> {
                null
            }
        }
    }
}
