/*
 * Maps a device ABI to a download URL and infers which ABI an APK targets from the native
 * libraries it contains. requireMatching uses that inference to reject a downloaded file built for
 * a different ABI.
 */
package io.nekohasekai.sagernet.update

import java.io.File
import java.io.IOException
import java.util.LinkedHashSet
import java.util.zip.ZipFile

/** Поддерживаемые ABI совпадают с именами файлов в [siteUrl]. */
object ApkDistribution {

    const val UNIVERSAL = "universal"

    val abis = setOf("arm64-v8a", "armeabi-v7a", "x86", "x86_64")

    fun siteUrl(abi: String): String {
        // Any ABI outside the set, for example "mips", falls back to the universal build.
        val suffix = if (abi in abis) abi else UNIVERSAL
        return "https://updates.sampleapp.example/SampleApp-$suffix.apk"
    }

    fun identify(apkPaths: List<String>): String {
        return runCatching {
            val found = LinkedHashSet<String>()
            apkPaths.forEach { path ->
                ZipFile(path).use { zip ->
                    zip.entries().toList().forEach { entry ->
                        val parts = entry.name.split('/')
                        // For "lib/arm64-v8a/libx.so" the parts are lib, arm64-v8a and libx.so, so
                        // arm64-v8a is recorded.
                        if (parts.size >= 3 && parts[0] == "lib" && parts[1] in abis && entry.name.endsWith(".so")) {
                            found.add(parts[1])
                        }
                    }
                }
            }
            // Several ABIs, none, or any read error all yield universal.
            found.singleOrNull() ?: UNIVERSAL
        }.getOrDefault(UNIVERSAL)
    }

    fun requireMatching(file: File, expectedAbi: String): File {
        val actual = identify(listOf(file.path))
        if (actual != expectedAbi) {
            throw IOException(
                "Получен APK для $actual, нужен $expectedAbi. Повторите загрузку.",
            )
        }
        return file
    }
}
