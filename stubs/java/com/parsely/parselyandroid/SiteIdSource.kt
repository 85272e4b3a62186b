// Stand-in for Parse.ly's choice of site id (see GalroDex.kt): the default is the one given to init.
package com.parsely.parselyandroid

/**
 * Lacks Parse.ly's Custom(siteId) choice, so only init's site id exists.
 */
sealed class SiteIdSource {
  object Default : SiteIdSource()
}
