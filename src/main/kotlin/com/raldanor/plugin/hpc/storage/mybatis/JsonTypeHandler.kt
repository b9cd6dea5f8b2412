/*
 * Stores values of type T as JSON text: a write serializes the parameter with Gson and binds it as
 * a string, and each read form fetches the column as a string and parses it back into the
 * handler's class.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.google.gson.Gson
import java.sql.CallableStatement
import java.sql.PreparedStatement
import java.sql.ResultSet
import org.apache.ibatis.type.BaseTypeHandler
import org.apache.ibatis.type.JdbcType

/**
 * MyBatis type handler for generic type T object backed by JSON serialization.
 *
 * @constructor
 *
 * @param[type] the type this handler is responsible of.
 */
internal open class JsonTypeHandler<T>(val type: Class<T>) : BaseTypeHandler<T>() {

    private val gson = Gson()

    override fun setNonNullParameter(ps: PreparedStatement, i: Int, parameter: T, jdbcType: JdbcType?) {
        ps.setString(i, gson.toJson(parameter))
    }

    override fun getNullableResult(rs: ResultSet, columnName: String?): T {
        return fromJson(rs.getString(columnName))
    }

    override fun getNullableResult(rs: ResultSet, columnIndex: Int): T {
        return fromJson(rs.getString(columnIndex))
    }

    override fun getNullableResult(cs: CallableStatement, columnIndex: Int): T {
        return fromJson(cs.getString(columnIndex))
    }

    /**
     * Only a Class is passed, so Gson sees no type arguments of T; a List or Map inside is read
     * with Gson's default element types.
     */
    private fun fromJson(json: String): T {
        return gson.fromJson(json, type)
    }
}
