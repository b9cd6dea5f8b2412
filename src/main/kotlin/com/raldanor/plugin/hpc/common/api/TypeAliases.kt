/*
 * Names the roles of String values; as type aliases they add readability but no type checking.
 */
package com.raldanor.plugin.hpc.common.api

typealias ApplicationId = String
typealias ClusterId = String
typealias ClusterLabel = String
typealias EntityId = String
typealias JobId = String
typealias QueueName = String
typealias SsmCommandId = String
typealias TemplateId = String
typealias TemplateName = String
