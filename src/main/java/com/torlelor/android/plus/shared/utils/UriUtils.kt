package com.torlelor.android.plus.shared.utils

import android.net.Uri

/** Parses this string as a [Uri]. */
fun String.toUri(): Uri = Uri.parse(this)
