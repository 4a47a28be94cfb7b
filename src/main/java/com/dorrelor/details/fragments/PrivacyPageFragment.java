package com.dorrelor.details.fragments;

/**
 * The About page's list, filled from the asset details/privacy.
 */
public class PrivacyPageFragment extends AboutPageFragment
{
    public PrivacyPageFragment()
    {
        filePath = "details/privacy";
    }
}
