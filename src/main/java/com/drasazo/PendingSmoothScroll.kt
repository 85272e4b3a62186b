package com.drasazo

// Target of a pending smooth scroll
class PendingSmoothScroll(val target: Int)
