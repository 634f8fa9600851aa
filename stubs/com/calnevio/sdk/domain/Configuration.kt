// Stand-in for the maker's SDK settings: the first flag is auto-reconnection; the stand-in uses no other.
package com.calnevio.sdk.domain

data class Configuration(val autoReconnection: Boolean, val second: Boolean)
