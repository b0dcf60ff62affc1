/*
 * Connects the profile screen's view fields to the widgets in its layout and later releases them.
 * ButterKnife.bind on the activity leads to bind, which looks up each widget by resource id inside
 * source, casts it to the field's declared type and stores it on target. unbind sets those same
 * fields back to null. Every lookup is required, so the activity can use the fields right after
 * binding without null checks.
 */
package me.tordatix.speakon;

import android.view.View;

import butterknife.ButterKnife;

public class ContactProfileActivity$$ViewBinder<T extends ContactProfileActivity> implements ButterKnife.ViewBinder<T> {
    /**
     * Each of the fourteen fields is filled in two steps. findRequiredView fails when the id is
     * absent from source, and the description string names the Java field in the error. castView
     * then converts the plain View to the field's declared type.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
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
        // The field is spelled languaje while the id is language. Because the description carries
        // the field name, an error points at the Java field.
        view = finder.findRequiredView(source, R.id.language, "field 'languaje'");
        target.languaje = finder.castView(view, R.id.language, "field 'languaje'");
        view = finder.findRequiredView(source, R.id.eliminar_contacto, "field 'eliminarContacto'");
        target.eliminarContacto = finder.castView(view, R.id.eliminar_contacto, "field 'eliminarContacto'");
        view = finder.findRequiredView(source, R.id.reportar_contacto, "field 'reportarContacto'");
        target.reportarContacto = finder.castView(view, R.id.reportar_contacto, "field 'reportarContacto'");
        view = finder.findRequiredView(source, R.id.borrar_conversacion, "field 'borrarConversacion'");
        target.borrarConversacion = finder.castView(view, R.id.borrar_conversacion, "field 'borrarConversacion'");
        view = finder.findRequiredView(source, R.id.proteger_conversacion, "field 'protegerConversacion'");
        target.protegerConversacion = finder.castView(view, R.id.proteger_conversacion, "field 'protegerConversacion'");
        view = finder.findRequiredView(source, R.id.locked_contact, "field 'bloquearContacto'");
        target.bloquearContacto = finder.castView(view, R.id.locked_contact, "field 'bloquearContacto'");
        view = finder.findRequiredView(source, R.id.locked_contact_text, "field 'bloquearContactoText'");
        target.bloquearContactoText = finder.castView(view, R.id.locked_contact_text, "field 'bloquearContactoText'");
    }

    /**
     * Clears the same fourteen fields that bind fills, so the target holds no widget references
     * once unbound. This list must change along with bind whenever a field is added or removed.
     */
    @Override public void unbind(T target) {
        target.appBarLayout = null;
        target.collapsingToolbarLayout = null;
        target.toolbar = null;
        target.toolbarHeaderView = null;
        target.floatHeaderView = null;
        target.picProfile = null;
        target.nullPicture = null;
        target.languaje = null;
        target.eliminarContacto = null;
        target.reportarContacto = null;
        target.borrarConversacion = null;
        target.protegerConversacion = null;
        target.bloquearContacto = null;
        target.bloquearContactoText = null;
    }
}
