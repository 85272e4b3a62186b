// Stand-in for Parse.ly's error on a second init (see GalroDex.kt).
package com.parsely.parselyandroid

class ParselyAlreadyInitializedException : Exception("GalroDex is already initialized")
