/*
 * Carries one imported file: cached path, original name, Base64 content, MIME type, source action
 * and timestamp.
 */
package uts.sdk.modules.utsBillImport

import io.dcloud.uts.UTSJSONObject

open class PendingImportFileJSONObject : UTSJSONObject() {
  lateinit var filePath: String
  lateinit var fileName: String
  var fileBase64: String? = null
  var mimeType: String? = null
  var sourceAction: String? = null
  var receivedAt: Long = 0L
}
