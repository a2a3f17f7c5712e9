/*
 * The phone app's rule for a server address: the same bare https origin the camera backup
 * accepts, so both halves of the app store and compare one form.
 */
package com.branovan.onestop.mobile;

import privatecloud.onestop.camera.ServerAddress;

final class ServerPolicy {
    static String normalize(String value) throws Exception { return ServerAddress.normalize(value); }
}
