/*
 * Typed scan request holding a required image path and an optional locale.
 */
package uts.sdk.modules.utsBillOcr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BillOcrScanOptions(
  @JsonNotNull var imagePath: String,
  var locale: String? = null
) : UTSObject()
