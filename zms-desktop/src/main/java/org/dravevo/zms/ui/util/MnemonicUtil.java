package org.dravevo.zms.ui.util;

import javax.swing.AbstractButton;

public class MnemonicUtil
{
    /**
     * Sets the button text, using the first single '&' to mark the mnemonic character. A double
     * '&' writes one literal '&'; a trailing lone '&' is dropped.
     */
    public static void loadButtonText(AbstractButton component, String text)
    {
        StringBuilder result = new StringBuilder();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '&')
            {
                // Skips the '&' itself. The character after it is appended below in every case, so
                // "&&" writes one '&'.
                i++;
                if (i == text.length())
                {
                    break;
                }
                // Only the first single '&' sets the mnemonic. Later ones are dropped but their
                // character is kept, so "&a&b" shows "ab" with mnemonic 'a'.
                if (!haveMnemonic && text.charAt(i) != '&')
                {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    // Index into the displayed text, not the input. In "Save &As" the mnemonic is
                    // 'A' at index 5 of "Save As".
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic)
        {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
