/*
 * Decides whether a path is test code. A path counts if any folder above the file has a known
 * test-folder name, or if the file name fully matches one of the per-language test-name patterns.
 */
package lint

/** Whether a path is test code, from the usual test folders and test file names of the languages read. */
object TestPaths {
    private val testFolders = setOf(
        "test", "tests", "Tests", "__tests__", "testing", "spec", "specs", "androidTest", "testFixtures", "integrationTest", "e2e",
        // Kotlin Multiplatform test source sets.
        "commonTest", "jvmTest", "jsTest", "iosTest", "nativeTest", "desktopTest", "wasmJsTest", "androidUnitTest", "androidInstrumentedTest",
    )
    private val testFileNames = listOf(
        Regex(".+(Test|Tests|Spec|IT)\\.(kt|kts|java|swift|php|scala|groovy)"),
        Regex("test_.+\\.py|.+_test\\.py|conftest\\.py|tests?\\.py"),
        Regex(".+_(unit)?test\\.(go|rb|rs|c|cc|cpp)"),
        Regex(".+_spec\\.rb"),
        Regex(".+\\.(test|spec)\\.(js|jsx|mjs|cjs|ts|tsx|mts|cts)"),
    )

    fun isTest(path: String): Boolean {
        val segments = path.replace('\\', '/').split('/').filter { it.isNotEmpty() }
        // Only folders are checked here, so a path that is just a file named "test" is not test
        // code.
        if (segments.dropLast(1).any { it in testFolders }) return true
        val name = segments.lastOrNull() ?: return false
        // Matching is whole-name and case-sensitive, so "Latest.kt" misses the `Test` ending.
        return testFileNames.any { it.matches(name) }
    }
}
