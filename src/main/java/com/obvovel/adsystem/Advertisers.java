/*
 * Advertiser module that builds every provider configured for the ADVERTISERS module and adds
 * their parameters to refresh queries only in test mode.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class Advertisers extends Module
{
    @NonNull private Provider[] advertisers = new Provider[]{};

    @Keep
    public Advertisers(@NonNull Communicator communicator, @NonNull Map<Integer, Object> parameters)
    {
        super(communicator, "Advertiser");
        List<Provider> list = Provider.BuildAll(Parameters.EModule.ADVERTISERS, parameters, Provider.class);
        advertisers = list.toArray(new Provider[list.size()]);
        // PostInit runs only after the provider array is filled.
        PostInit();
    }

    @Override
    @Keep
    public void Release()
    {
        // The providers are dropped before the base release runs.
        advertisers = new Provider[0];
        super.Release();
    }

    @Override
    @NonNull
    protected JSONObject BuildRefreshQuery(int refreshId, @NonNull JSONObject values, boolean testMode)
    {
        if(testMode)
        {
            Utils.JSONExtendParams(values, advertisers);
        }
        return values;
    }

}
