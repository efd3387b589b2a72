package com.altatix.process

import java.nio.file.Path

/** A command to run and the folder to run it in. */
data class ProcessSpec(val command: List<String>, val directory: Path)

/** How a process ended: its exit code and what it wrote to stdout and stderr. */
data class ProcessResult(val exitCode: Int, val output: String, val errors: String)
