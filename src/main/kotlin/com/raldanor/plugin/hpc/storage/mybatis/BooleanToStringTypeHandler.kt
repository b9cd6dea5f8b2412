package com.raldanor.plugin.hpc.storage.mybatis

import java.sql.CallableStatement
import java.sql.PreparedStatement
import java.sql.ResultSet
import org.apache.ibatis.type.BaseTypeHandler
import org.apache.ibatis.type.JdbcType

/**
 * The mapper must guarantee that from table column to model objects (read) uses the
 * default type handler provided by MyBatis, instead the type handler specified as attribute
 * is used to convert Booleans to Strings (write).
 * @constructor
 *
 * @param[type] the type this handler is responsible of.
 */
internal open class BooleanToStringTypeHandler(val type: Class<Boolean>):
    BaseTypeHandler<Boolean>() {

    /**
     * Stores the value as the text "true" or "false" from Boolean.toString, so the column holds a
     * string rather than a SQL boolean.
     */
    override fun setNonNullParameter(ps: PreparedStatement, i: Int, parameter: Boolean, jdbcType: JdbcType?) {
        ps.setString(i, parameter.toString())
    }
    /**
     * Reading is not supported and every read path throws, so result maps must rely on the default
     * MyBatis handler for these columns.
     */
    override fun getNullableResult(rs: ResultSet, columnName: String?): Boolean =
            throw UnsupportedOperationException()
    override fun getNullableResult(rs: ResultSet, columnIndex: Int): Boolean =
            throw UnsupportedOperationException()
    override fun getNullableResult(cs: CallableStatement, columnIndex: Int): Boolean =
            throw UnsupportedOperationException()

}
