/*
 * Builds a GetDepartmentNoResult from the department-list reply. onSuccess forwards its message
 * under rtnCode_network. onFailure parses the JSON and, for code 1, turns each deptList entry into
 * an StsDepartment in array order. Other codes pass through with the server message, and no cache
 * is touched.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.GetDepartmentNoResult
import com.ixnetia.sts.models.StsDepartment
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class DepartmentNoCallback(
    private val callback: (GetDepartmentNoResult) -> Unit,
    private val activity: Activity
)  : ResultListener {

    override fun onSuccess(msg: String) {
        callback(GetDepartmentNoResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onFailure(json: String) {
        try {
            val rootObject = JSONObject(json)

            val code = if (rootObject.has("rtnCode")) rootObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val msg = if (rootObject.has("rtnMsg")) rootObject.getString(
                "rtnMsg"
            ) else "服务返回参数为空"
            if (code == 1) {
                val jsonArray = if (rootObject.has("deptList")) rootObject.getJSONArray("deptList") else null
                // Code 1 without a non-empty deptList is reported as a service error; for example,
                // {"rtnCode":1,"deptList":[]} gives rtnCode_service with "服务异常".
                if (jsonArray != null && jsonArray.length() > 0) {
                    val result = GetDepartmentNoResult(code, msg)
                    result.departmentList = ArrayList()
                    for (i in 0 until jsonArray.length()) {
                        // An element that is not an object throws JSONException, which discards
                        // the partly built list and reports rtnCode_service.
                        val infoJson = jsonArray.getJSONObject(i)
                        // Missing fields become empty strings, so the entry {"deptName":"A"}
                        // yields StsDepartment("", "A").
                        val deptName = if (infoJson.has("deptName")) infoJson.getString("deptName") else ""
                        val deptNo = if (infoJson.has("deptNo")) infoJson.getString("deptNo") else ""
                        result.departmentList.add(StsDepartment(deptNo, deptName))
                    }

                    callback(result)
                } else {
                    callback(GetDepartmentNoResult(StsCodeTable.rtnCode_service, "服务异常"))
                }
            } else {
                callback(GetDepartmentNoResult(code, msg))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            callback(GetDepartmentNoResult(StsCodeTable.rtnCode_service, "服务异常"))

        }
    }
}
