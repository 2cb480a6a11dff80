/*
 * JSON-object form of the options, copied by saveRemoteFileByJs into SaveRemoteFileOptions.
 */
package uts.sdk.modules.anhaoSavefile

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SaveRemoteFileOptionsJSONObject : UTSJSONObject() {
	open lateinit var url: String

	open var saveName: String? = null

	open var success: UTSCallback? = null

	open var fail: UTSCallback? = null
}
