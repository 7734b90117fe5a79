// Stand-in for the host runtime's UTSObject: the base of the modules' typed option classes.
package io.dcloud.uts

open class UTSObject
