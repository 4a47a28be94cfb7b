package com.dorrelor.details.fragments;

/**
 * Loads nothing, so its list stays empty.
 */
public class PrivacyPageFragment extends DetailsPageFragment
{
    @Override
    public void onLoad()
    {
    }

}
