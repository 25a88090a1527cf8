/*
 * Makes a checkbox preference behave as a radio button: it draws a radio widget, a click can only
 * check it, and checking it unchecks every peer. Peers are gathered automatically when the
 * preference gets a parent group, which links it both ways with each sibling RadioPreference
 * there, or by calling linkGroup on a group. Links are only ever added, and the set ignores
 * duplicates when both routes are used.
 */
package name.raltelio.common.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import name.raltelio.common.CommonUtils;
import name.raltelio.common.ui.Drawables;

@TargetApi(19)
public class RadioPreference extends CheckBoxPreference
  {

  /**
   * Other radios in the same group; it never includes this instance and never shrinks.
   */
  private Set<RadioPreference> peers = new HashSet<RadioPreference>();

  /**
   * RadioPreferences can find each other in two different ways:
   * <ol>
   * <li> Calling {@link #linkGroup(PreferenceGroup)}.  </li>
   * <li> Adding them all to the same {@link PreferenceGroup}. </li>
   * </ol>
   */
  public RadioPreference(Context context, AttributeSet attrs, int defStyle)
    {
    super(context, attrs, defStyle);
    }

  public RadioPreference(Context context, AttributeSet attrs)
    {
    super(context, attrs);
    }

  public RadioPreference(Context context)
    {
    super(context);
    }

  private void addPeers(List<RadioPreference> radios)
    {
    // Skips itself so that checking a radio never unchecks that same radio.
    for (RadioPreference radio : radios)
      if (radio != this)
        peers.add(radio);
    }

  /**
   * Searches for other RadioPreferences in a PreferenceGroup, and joins them into the same radio
   * group
   * 
   */
  public void linkGroup(PreferenceGroup preferences)
    {
    List<RadioPreference> radios = new ArrayList<RadioPreference>(preferences.getPreferenceCount());
    // Walks the group's direct children only; radios inside nested groups are not found.
    for (int nPref = preferences.getPreferenceCount() - 1; nPref >= 0; nPref--)
      {
      Preference pref = preferences.getPreference(nPref);
      if (pref instanceof RadioPreference)
        radios.add((RadioPreference)pref);
      }
    // A group that does not contain this radio leaves all peer sets unchanged.
    if (!radios.contains(this))
      return;  // Not a child of this group
    // Add all our group-mates to the radio list
    for (RadioPreference radio:radios)
      radio.addPeers(radios);
    }

  @Override
  protected void onBindView(View view)
    {
    // The drawable is swapped before super binds, so the checked state shows on a radio image:
    // Lollipop and later get the animated material radio, Honeycomb and later the holo one, older
    // versions the platform default.
    View widget = view.findViewById(android.R.id.checkbox);
    if (widget != null && widget instanceof CompoundButton)
      if (CommonUtils.SDK_VERSION >= Build.VERSION_CODES.LOLLIPOP)
        ((CompoundButton)widget).setButtonDrawable(Drawables.btn_radio_material_anim);
      else if (CommonUtils.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB)
        ((CompoundButton)widget).setButtonDrawable(Drawables.btn_radio_holo_dark);
      else
        ((CompoundButton)widget).setButtonDrawable(android.R.drawable.btn_radio);
    super.onBindView(view);
    }

  @Override
  protected void onClick()
    {
    // The checkbox click toggles, so clicking an already checked radio would uncheck it; forcing
    // true keeps it selected.
    super.onClick();
    this.setChecked(true);
    }

  /**
   * Finds siblings of this object under the same parent.
   * 
   * @see android.preference.Preference#onParentChanged(android.preference.Preference, boolean)
   */
  @Override
  public void onParentChanged(Preference parent, boolean disableChild)
    {
    super.onParentChanged(parent, disableChild);
    if (!(parent instanceof PreferenceGroup))
      return;
    PreferenceGroup preferenceGroup = (PreferenceGroup)parent;
    for (int nPref = preferenceGroup.getPreferenceCount() - 1; nPref >= 0; nPref--)
      {
      Preference pref = preferenceGroup.getPreference(nPref);
      if (pref instanceof RadioPreference && pref != this)
        {
        peers.add(((RadioPreference)pref));
        ((RadioPreference)pref).peers.add(this);
        }
      }
    }

  @Override
  public void setChecked(boolean checked)
    {
    super.setChecked(checked);
    // Only checking propagates; each peer receives false, so the unchecking does not spread any
    // further.
    if (checked)
      for (RadioPreference peer : peers)
        peer.setChecked(false);
    }
  }
