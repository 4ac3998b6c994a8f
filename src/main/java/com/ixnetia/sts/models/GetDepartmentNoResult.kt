/*
 * Carries a result code and message plus a list of StsDepartment entries.
 */
package com.ixnetia.sts.models

import java.util.ArrayList

/**
 * 获取机构编号处理结果
 */
class GetDepartmentNoResult {

    /**
     * 返回码
     */
    var resultCode: Int = 0
    /**
     * 返回码描述信息
     */
    var resultMsg: String = ""

    /**
     * 机构编号List
     */
    var departmentList: ArrayList<StsDepartment> = ArrayList()

    constructor()

    /**
     * Sets only code and message; departmentList keeps its empty initial list.
     */
    constructor(resultCode: Int, resultMsg: String) {
        this.resultCode = resultCode
        this.resultMsg = resultMsg
    }

}
