package org.dravevo.zms.ui.component;

import javax.swing.SpinnerDateModel;

// SHELL: compiles only; to be replaced by the real implementation.
public class NullableSpinnerDateModel extends SpinnerDateModel
{
}
