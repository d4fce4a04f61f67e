// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.api.RefreshKernel), which no
// registry serves. Handed to a header in onInitialized; the app uses it as a type only.
package com.scwang.smartrefresh.layout.api;

public interface RefreshKernel {
}
