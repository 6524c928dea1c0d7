package app.credentials;

import com.google.api.client.util.l_2;

public abstract class ApiModelBase extends l_2 {}
