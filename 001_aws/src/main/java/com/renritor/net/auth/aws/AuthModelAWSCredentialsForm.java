package com.renritor.net.auth.aws;

/**
 * The AWS credentials form. Property labels that name it as their localization owner are looked up
 * with this class's resources.
 */
public class AuthModelAWSCredentialsForm {
}
