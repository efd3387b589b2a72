package com.altatix.codewriter

/** Who a change to a file of the open folder is made for. */
enum class Author { USER }
