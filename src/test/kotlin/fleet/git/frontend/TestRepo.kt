package fleet.git.frontend

import java.io.File
import java.nio.file.Files

/** A git repository in a temporary folder, with user.name and user.email set in it. */
class TestRepo(val dir: File = Files.createTempDirectory("repo").toFile()) {
  private var tick = 0

  init {
    git("init", "-q", "-b", "main")
    git("config", "user.name", "Ann")
    git("config", "user.email", "ann@example.org")
  }

  fun git(vararg args: String): String {
    val process = ProcessBuilder("git", *args).directory(dir).redirectErrorStream(true)
      .apply { environment()["GIT_COMMITTER_DATE"] = date() }.start()
    val out = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "git ${args.joinToString(" ")}: $out" }
    return out
  }

  private fun date() = "2024-01-01T10:%02d:%02d".format(tick / 60, tick % 60)

  fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs() }.writeText(text)

  /** Writes the files and commits them, a second later than the commit before. */
  fun commit(message: String, vararg files: Pair<String, String>, author: String = "Ann") {
    files.forEach { (path, text) -> write(path, text) }
    git("add", "-A")
    tick++
    git("-c", "user.name=$author", "commit", "-q", "--allow-empty", "-m", message, "--date", date())
  }

  /** A bare repository beside this one, as origin, with main pushed and tracked. */
  fun remote(): File {
    val bare = File(dir.parentFile, dir.name + ".git")
    git("init", "-q", "--bare", "-b", "main", bare.path)
    git("remote", "add", "origin", bare.path)
    git("push", "-q", "-u", "origin", "main")
    return bare
  }
}
