// Stand-in for the host runtime's JsonNotNull: marks an option field the JSON must carry.
package io.dcloud.uts

annotation class JsonNotNull
