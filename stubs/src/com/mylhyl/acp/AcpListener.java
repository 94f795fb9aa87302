// Stand-in for mylhyl Acp's AcpListener (not served): the answer to a permission request.
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
