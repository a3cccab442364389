// Stand-in for the AWS SDK for Android's Cognito credentials provider (not served by Maven
// Central). Sign-in is not reached: the provider only lets a client be built for the account and
// identity pool it is given.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    /**
     * All arguments are ignored here, unlike the SDK.
     */
    public CognitoCachingCredentialsProvider(Context context, String accountId, String identityPoolId,
                                             String unauthRoleArn, String authRoleArn, Regions region) {
    }
}
