package com.valnelin.language.online.connexions

import com.amazonaws.auth.profile.ProfilesConfigFile
import com.valnelin.language.online.configs.ConfigGetCredentials
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

class GetAwsCredentials(conf : ConfigGetCredentials){

    val logger: Logger = LoggerFactory.getLogger("jsonLogger")
    /**
     * Prepended to, so order is reversed; keys are distinct so toMap loses nothing.
     */
    private var found:List [(String,String)] = List()
    //check if ~/.aws/credentials can be found and parsed
    private val confFile = Try{
        // Any exception from locating or parsing the file lands in the Failure case below.
        new ProfilesConfigFile() //this file could be empty
    }

    //if the config file was found, and if the profile was set in the config file, then start parsing
    (confFile, conf.profile) match {
        //first check if file was opened
        case (Success(fconf), Some(prof)) =>
            //the file was read and there is a profile name
            //check if that profile exists in that file
            val availableProfiles: List[String] = fconf.getAllBasicProfiles.keySet().asScala.toList
            if (availableProfiles contains prof){
                //this profile do exists
                val cred = fconf.getAllBasicProfiles.asScala.toMap
                //get the part that we are interested in
                found = ("AWS_ACCESS_KEY_ID", cred(prof).getAwsAccessIdKey) :: found
                found = ("AWS_SECRET_ACCESS_KEY",cred(prof).getAwsSecretAccessKey)::found
                // All three keys are added together, so the map is either empty or holds all
                // three.
                found = ("AWS_SESSION_TOKEN",cred(prof).getAwsSessionToken)::found
            }
            else {
                //the profile is incorrect and do not match with the ones available in the file
                logger.warn(s"file ${()}  do not have ${conf.profile} ")
            }

        case (Success(_), None) =>
            //the file was read but there is no profile name
            logger.warn("Profile name not given")
        case (Failure(e), _) =>
            //the file was not read
            logger.warn(s"file ${()}  could be empty  :  ${e.getMessage}")
    }

    //create a Map with what is found
    private val foundMap: Map[String, String] = found.toMap
}

object GetAwsCredentials{
    /**
     * Empty map whenever the file fails, no profile is set, or it is not in the file.
     */
    def apply(conf: ConfigGetCredentials): Map[String, String] = new GetAwsCredentials(conf).foundMap
}
