/*
 * Typed options for saveRemoteFile: the URL to fetch, an optional saveName that overrides the
 * URL-derived name, and callbacks receiving the saved path or an error text.
 */
package uts.sdk.modules.anhaoSavefile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SaveRemoteFileOptions : UTSObject {
	@JsonNotNull
	open var url: String

	open var saveName: String?

	open var success: ((path: String) -> Unit)?

	open var fail: ((error: String) -> Unit)?

	constructor(url: String, saveName: String? = null, success: ((path: String) -> Unit)? = null, fail: ((error: String) -> Unit)? = null) : super() {
		this.url = url
		this.saveName = saveName
		this.success = success
		this.fail = fail
	}
}
