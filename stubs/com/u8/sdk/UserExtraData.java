// Stand-in for the U8 plug-in framework's UserExtraData (not served): the plug-ins only pass it on.
package com.u8.sdk;

public class UserExtraData {
}
