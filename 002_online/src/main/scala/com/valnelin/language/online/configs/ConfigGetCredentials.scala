/*
 * Mutable settings read by GetS3Client and GetAwsCredentials; set fields before constructing
 * either.
 */
package com.valnelin.language.online.configs

class ConfigGetCredentials{
    var secretName: Option[String] = None
    var region: String = "us-east-1"
    var profile: Option[String] = None
}
