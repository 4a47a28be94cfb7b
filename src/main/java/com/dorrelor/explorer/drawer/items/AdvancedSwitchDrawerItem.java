/*
 * Extends the library's switch drawer item so that, after normal binding, the row's switch widget
 * is passed to ColorApplyHelper.applySwitchCompat.
 */
package com.dorrelor.explorer.drawer.items;

import androidx.appcompat.widget.SwitchCompat;

import com.mikepenz.materialdrawer.model.AbstractSwitchableDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.helper.ColorApplyHelper;

import java.util.List;

public class AdvancedSwitchDrawerItem extends SwitchDrawerItem
{
    public AdvancedSwitchDrawerItem()
    {
        super();
    }

    @Override
    public void bindView(AbstractSwitchableDrawerItem.ViewHolder viewHolder, List payloads)
    {
        // The parent binding runs first so the row's views exist before the switch is looked up,
        // and any Throwable is printed and swallowed so the drawer row still binds.
        super.bindView(viewHolder, payloads);

        try
        {
            SwitchCompat switchCompat = viewHolder.itemView.findViewById(R.id.material_drawer_switch);
            if(switchCompat != null)
                ColorApplyHelper.applySwitchCompat(switchCompat);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
}
