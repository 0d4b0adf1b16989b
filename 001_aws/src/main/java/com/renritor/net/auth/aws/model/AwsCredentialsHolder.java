package com.renritor.net.auth.aws.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;

/**
 * Something that holds AWS credentials and a region for the SDK clients it creates.
 */
public interface AwsCredentialsHolder {
    Region getAwsRegion();

    AwsCredentialsProvider getEffectiveCredentialsProvider(DBRProgressMonitor monitor) throws DBException;
}
