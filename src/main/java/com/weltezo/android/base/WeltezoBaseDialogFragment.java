/*
 * Adds nothing to BaseDialogFragment; it only gives this package its dialog base type.
 */
package com.weltezo.android.base;

import com.melbelio.easylib.base.view.BaseDialogFragment;
import com.melbelio.easylib.base.vm.BaseViewModel;

public class WeltezoBaseDialogFragment<T extends BaseViewModel> extends BaseDialogFragment<T> {
}
