/*
 * JSON-backed form of the scan request, which scanBillImageByJs converts to BillOcrScanOptions.
 */
package uts.sdk.modules.utsBillOcr

import io.dcloud.uts.UTSJSONObject

open class BillOcrScanOptionsJSONObject : UTSJSONObject() {
  lateinit var imagePath: String
  var locale: String? = null
}
