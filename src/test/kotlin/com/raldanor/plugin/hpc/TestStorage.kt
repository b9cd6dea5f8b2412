package com.raldanor.plugin.hpc

import com.raldanor.plugin.hpc.storage.mybatis.MyBatisStorage
import java.io.File
import org.apache.avalon.framework.logger.NullLogger

/**
 * MyBatisStorage is built once per JVM, from the first init before its first use, so every test
 * class shares this one embedded Derby database, made anew in the build folder for each run.
 */
object TestStorage {
    val storage: MyBatisStorage by lazy {
        val dir = File(TestStorage::class.java.protectionDomain.codeSource.location.toURI()).resolveSibling("hpc-test-db")
        dir.deleteRecursively()
        MyBatisStorage.apply { init(NullLogger(), "jdbc:derby:${dir.path}/db", "hpc", "hpc", "org.apache.derby.jdbc.EmbeddedDriver") }
    }
}
