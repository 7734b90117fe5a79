// Stand-in for the host runtime's UTSJSONObject: the base of the objects the modules hand to
// JavaScript. The runtime serialises their properties; nothing here needs more than the type.
package io.dcloud.uts

open class UTSJSONObject
