/*
 * Binds the nine view fields of an InfoGroup activity to views in its layout and clears them
 * again. bind looks up each view by resource id through the Finder, which fails with the quoted
 * field description if the view is missing. It then casts the view to the field's declared type.
 * unbind sets the same nine fields back to null.
 */
package me.tordatix.speakon;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.tordatix.speakon.utils.HeaderView;

public class InfoGroup$$ViewBinder<T extends InfoGroup> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of calls finds and then casts one view. The quoted string appears only in the error
   * raised when the id is absent or the view has the wrong type.
   */
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.app_bar, "field 'appBarLayout'");
    target.appBarLayout = finder.castView(view, R.id.app_bar, "field 'appBarLayout'");
    view = finder.findRequiredView(source, R.id.collapsing_toolbar, "field 'collapsingToolbarLayout'");
    target.collapsingToolbarLayout = finder.castView(view, R.id.collapsing_toolbar, "field 'collapsingToolbarLayout'");
    view = finder.findRequiredView(source, R.id.tool_bar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.tool_bar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_header_view, "field 'toolbarHeaderView'");
    target.toolbarHeaderView = finder.castView(view, R.id.toolbar_header_view, "field 'toolbarHeaderView'");
    view = finder.findRequiredView(source, R.id.float_header_view, "field 'floatHeaderView'");
    target.floatHeaderView = finder.castView(view, R.id.float_header_view, "field 'floatHeaderView'");
    view = finder.findRequiredView(source, R.id.profile_image, "field 'picProfile'");
    target.picProfile = finder.castView(view, R.id.profile_image, "field 'picProfile'");
    view = finder.findRequiredView(source, R.id.null_picture, "field 'nullPicture'");
    target.nullPicture = finder.castView(view, R.id.null_picture, "field 'nullPicture'");
    view = finder.findRequiredView(source, R.id.list_added, "field 'listAdded'");
    target.listAdded = finder.castView(view, R.id.list_added, "field 'listAdded'");
    view = finder.findRequiredView(source, R.id.add_members, "field 'addNewMember'");
    target.addNewMember = finder.castView(view, R.id.add_members, "field 'addNewMember'");
  }

  /**
   * Clears exactly the fields that bind sets, so after unbinding the activity holds no references
   * to views from the layout.
   */
  @Override public void unbind(T target) {
    target.appBarLayout = null;
    target.collapsingToolbarLayout = null;
    target.toolbar = null;
    target.toolbarHeaderView = null;
    target.floatHeaderView = null;
    target.picProfile = null;
    target.nullPicture = null;
    target.listAdded = null;
    target.addNewMember = null;
  }
}
