package com.telvinor.android.requests.parameters;

/**
 * This class represents the config request parameter. The config request sends only its
 * command, so there are no values to hold.
 */
public class ConfigRequestParameter implements RequestParameter {
}
