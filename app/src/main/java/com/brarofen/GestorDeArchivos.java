/*
 * Lists the connected user's saved budget projects from the local SQLite database as tappable
 * rows, and handles the actions on them: creating, opening and deleting projects, plus the account
 * and help entries of the side drawer. onCreate sets up the drawer and calls generarListaArchivos.
 * That method fills the archivos array and the contenedor layout in the same order, so a listener
 * can map a tapped view back to its project by child index. The callback fields below chain the
 * work together: dialogs call abrirGuardarArchivo, eliminar or abrirCuentaManager, and network
 * tasks call back into buscarIdCuenta or the IntentoActividad fields.
 */
package com.brarofen;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GestorDeArchivos extends AppCompatActivity {
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    Toolbar toolbar;
    NavigationView navigationView;
    LinearLayout contenedor;
    ImageButton crearNuevoArchivo;
    TextView tvToolbar;
    ImageButton btnCerrarSecion;
    /**
     * Row views kept in the same order as the children of contenedor and replaced by each
     * generarListaArchivos call, so an index taken from contenedor.indexOfChild selects the
     * matching project.
     */
    TablaArchivos[] archivos;
    DbHelper dbHelper;
    SQLiteDatabase base_apus;
    /**
     * Intent extra keys sent with each UrlViewer launch: the page to load, and a flag set to true
     * for the account pages and false for the privacy and contact pages.
     */
    static final String URL_BUNDLE = "url_emviado";
    static final String ABRIR_MULTIPLES_URL = "abrir_multiples_url";
    /**
     * Last step of the account lookup started in abrirCuentaManager. It receives the account id
     * returned for the stored name together with the requested action. An id of -1 or ACCION_NULL
     * opens nothing; otherwise the renewal or profile page for that id opens in UrlViewer.
     */
    BuscarIdCuenta buscarIdCuenta = (idCuenta, accion) -> {
        if(accion != BuscarIdCuenta.ACCION_NULL) {
            if (idCuenta != -1) {
                if (accion == BuscarIdCuenta.ACCION_RENOVAR) {
                    String stringUrl = "https://presuobras.example/pag.php?ema=" + idCuenta;
                    Intent intent = new Intent(this,UrlViewer.class);
                    intent.putExtra(URL_BUNDLE,stringUrl);
                    intent.putExtra(ABRIR_MULTIPLES_URL,true);
                    startActivity(intent);
                }
                if (accion == BuscarIdCuenta.ACCION_ABRIR_PERFIL){
                    String stringUrl = "https://presuobras.example/perfil.php?ema="+idCuenta;
                    Intent intent = new Intent(this,UrlViewer.class);
                    intent.putExtra(URL_BUNDLE,stringUrl);
                    intent.putExtra(ABRIR_MULTIPLES_URL,true);
                    startActivity(intent);
                }
            }
        }
    };
    /**
     * Called with the stored account name, either from the drawer or from the renewal dialog. The
     * name is encoded into the query so spaces or symbols can't break the URL. A JsonReader then
     * asks the server for the account id and hands it, with the matching action, to
     * buscarIdCuenta.
     */
    AbrirCuentaManager abrirCuentaManager = (nombreCuenta, accion) -> {
        if(accion!=AbrirCuentaManager.ACCION_NULL){
        String tempWebUrl = "https://presuobras.example/dev/conectar_usuarios2.php?user="+ CreadorApus.codificarParametro(nombreCuenta);
        tempWebUrl+="&guser=GUSER_PLACEHOLDER&gpass=GPASS_PLACEHOLDER";
            if(accion==AbrirCuentaManager.ACCION_RENOVAR){
                // The TextView is created only to satisfy the constructor and is not attached to
                // any layout here.
                JsonReader jsonRenovarSubscr = new JsonReader(tempWebUrl,buscarIdCuenta,BuscarIdCuenta.ACCION_RENOVAR,new TextView(this));
                jsonRenovarSubscr.execute();
            }
            if(accion==AbrirCuentaManager.ACCION_ABRIR_PERFIL){
                // For the profile, MainActivity is first brought to the front with the activities
                // above it cleared, and then the lookup runs, so the profile page opens on top of
                // MainActivity.
                Intent intent = new Intent().setClass(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                JsonReader jsonRenovarSubscr= new JsonReader(tempWebUrl,buscarIdCuenta,BuscarIdCuenta.ACCION_ABRIR_PERFIL,new TextView(this));
                jsonRenovarSubscr.execute();
            }
        }
    };
    /**
     * Handed to dbHelper.crearPresupuesto. When run, it clears and rebuilds the list so the new
     * project appears. Clearing first matters because generarListaArchivos only appends views.
     */
    IntentoActividad crearNuevoProy= new IntentoActividad() {
        @Override
        public void intento() {
            contenedor.removeAllViews();
            generarListaArchivos();
        }
    };
    AbrirGuardarArchivo abrirGuardarArchivo = new AbrirGuardarArchivo() {
        @Override
        public void abrirGuardar(String nombreArchivo, int lecturaEscritura) {
            if(lecturaEscritura==ACCION_GUARDAR) {
                // Trims the name and turns each inner run of whitespace into one underscore, e.g.
                // "  mi  obra " becomes "mi_obra".
                String nombreLimpio = nombreArchivo.replaceAll("^\\s+", "").replaceAll("\\s+$", "").replaceAll("\\s+", "_");
                Pattern patron_Archivo = Pattern.compile("^\\w*");
                Matcher verifcaPatronArchivo = patron_Archivo.matcher(nombreLimpio);
                // matches() needs the whole name to be letters, digits or underscores, so
                // "mi-obra" is rejected. "^\w*" also matches an empty string, which is why
                // emptiness is checked separately.
                if (!verifcaPatronArchivo.matches() || nombreLimpio.equals("")) {
                    Toast toast = Toast.makeText(GestorDeArchivos.this, "Nombre de Archivo inválido", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // Only a name that is not yet used by a project is created.
                    if (dbHelper.verificarProyectoNOExiste(nombreLimpio, base_apus, true)) {
                        dbHelper.crearPresupuesto(nombreLimpio, dbHelper.base_apus, crearNuevoProy, GestorDeArchivos.this);
                    }
                }
            }
        }
    };

    /**
     * Given to the download task started by a row click; when run, it opens ProjectSettings.
     */
    IntentoActividad intentoDescargaPresupuesto= () -> {
        Intent intento = new Intent(this, ProjectSettings.class);
        startActivity(intento);
    };

    /**
     * Callback for the server-side delete request; it only logs.
     */
    IntentoActividad intentoEliminarProyecto= ()->{
        System.out.println("eliminado");
    };

    /**
     * Receives the answer of the delete confirmation dialog for row indiceActividad. On confirm,
     * the local record and the project's tables are removed, the list is rebuilt and the server is
     * asked to delete its copy. On cancel, the row loses the highlight applied by the long press.
     */
    EliminarObjeto eliminar=new EliminarObjeto() {
        @Override
        public void eliminarObjeto(int indiceActividad, boolean eliminar) {
            if(eliminar) {
                // Name and id are read before the list is rebuilt, because generarListaArchivos
                // replaces the archivos array and the index would then point to another row or
                // past the end.
                String nombreArchivo = archivos[indiceActividad].getNombreArchivo();
                int idArchivo = archivos[indiceActividad].getIdArchivo();
                base_apus.execSQL("DELETE FROM mis_proyectos WHERE id_proyectos='"+idArchivo+"';");
                dbHelper.eliminarPresupuesto(nombreArchivo,base_apus);
                contenedor.removeAllViews();
                generarListaArchivos();
                // Uses the id and name captured before the rebuild, plus the connected user.
                String address="https://presuobras.example/dev/del_mis_proyectos.php?id_proyectos="+idArchivo+"&nombre_archivo="+nombreArchivo+"&user_creador="+((VariablesGlobales)getApplication()).getUsuarioConectado();
                JsonActividadesUser jsonEliminarProyecto= new JsonActividadesUser(address,GestorDeArchivos.this,intentoEliminarProyecto,"eliminar_proyecto",new TextView(GestorDeArchivos.this));
                jsonEliminarProyecto.execute();
            }else {
                // Cancel: restores white on each cell that the long press tinted sunflower.
                for (int i = 0; i < archivos[indiceActividad].getChildCount(); i++) {
                    archivos[indiceActividad].getChildAt(i).setBackgroundColor(getResources().getColor(R.color.white));
                }
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate when the activity ends.
        base_apus.close();
        dbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a connected session, the user is sent back to MainActivity with the activities
        // above it cleared, and nothing else runs.
        if(!((VariablesGlobales)getApplication()).isConectado()){
            Intent intent1 = new Intent().setClass(this, MainActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent1);
            return;
        }
        // Column 1 of the first row of usuario_contrasena is taken as the user name and stored in
        // the application object, where generarListaArchivos and the server requests read it
        // later.
        Cursor leerUsuarioConectado= dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1;",null);
        leerUsuarioConectado.moveToFirst();
        String nombreUser= leerUsuarioConectado.getString(1);
        ((VariablesGlobales)getApplication()).setUsuarioConectado(nombreUser);
        ((VariablesGlobales)getApplication()).setImeiDisposictivo(VariablesGlobales.getDeviceIMEI(false));
        ((VariablesGlobales)getApplication()).setConectado(true);
        // Runs the BackgroundMulticonexion check with no follow-up step, unlike the create and
        // delete paths, which pass one.
        BackgroundMulticonexion backgroundMulticonexion= new BackgroundMulticonexion(this);
        backgroundMulticonexion.verificarMulticonexion();
        leerUsuarioConectado.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestor_de_archivos);
        toolbar= findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tvToolbar= findViewById(R.id.tv_nombre_perfil);
        tvToolbar.setText(VariablesGlobales.nombrePerfil);
        tvToolbar.setVisibility(View.VISIBLE);
        btnCerrarSecion= findViewById(R.id.ibtn_cerrar_secion);
        btnCerrarSecion.setVisibility(View.VISIBLE);
        drawerLayout= findViewById(R.id.drawer_gestor_archivos);
        navigationView=findViewById(R.id.navigatio_view_gestor);
        toolbar= findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBarDrawerToggle= new ActionBarDrawerToggle(GestorDeArchivos.this, drawerLayout,toolbar,R.string.open,R.string.close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        actionBarDrawerToggle.syncState();
        navigationView.setItemIconTintList(null);
        // Hides drawer entries by position (group index, then item index), so reordering the menu
        // resource changes which entries disappear.
        navigationView.getMenu().getItem(0).getSubMenu().getItem(1).setVisible(false);
        navigationView.getMenu().getItem(1).getSubMenu().getItem(2).setVisible(false);
        navigationView.getMenu().getItem(2).getSubMenu().getItem(5).setVisible(false);
        navigationView.getMenu().getItem(3).setVisible(false);
        contenedor= findViewById(R.id.layout_principal_gestor);
        crearNuevoArchivo=findViewById(R.id.img_nuevo_archivo);
        // The database has to be open before generarListaArchivos queries it.
        dbHelper= new DbHelper(this);
        base_apus= dbHelper.getWritableDatabase();
        // The container is emptied so that its children line up with indices 0 to n-1 of archivos.
        contenedor.removeAllViews();
        generarListaArchivos();
        btnCerrarSecion.setOnClickListener((view)->{
            Intent intent = new Intent().setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });
        // Each branch matches one menu id. Branches without their own return fall through to the
        // final return true, so every selection is reported as handled.
        navigationView.setNavigationItemSelectedListener(item->  {
            int id = item.getItemId();
            if (id == R.id.home) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.parse("https://presuobras.example");
                intent.setData(uri);
                startActivity(intent);
            }
            if (id == R.id.subscripcion_renovar) {
                // The stored user name becomes the default text of the renewal dialog, which is
                // given abrirCuentaManager and ACCION_RENOVAR.
                Cursor cursorUser = base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1",null);
                cursorUser.moveToFirst();
                String descripcion=cursorUser.getString(1);
                CuadroAbrirCuenta cuadroRenovar = new CuadroAbrirCuenta("Cuenta a Renovar", descripcion, "Aceptar", "Cancelar", this, abrirCuentaManager, AbrirCuentaManager.ACCION_RENOVAR);
                cuadroRenovar.setTextoDefault(true);
                cuadroRenovar.show(getSupportFragmentManager(),null);
                cursorUser.close();
                return true;
            }
            if(id == R.id.subscripcion){
                String stringUrl = "https://presuobras.example/registro.php?em="+VariablesGlobales.getDeviceIMEI(true)+"&nrp=NRP_PLACEHOLDER";
                Intent intent = new Intent(this,UrlViewer.class);
                intent.putExtra(URL_BUNDLE,stringUrl);
                intent.putExtra(ABRIR_MULTIPLES_URL,true);
                startActivity(intent);
                return true;
            }
            if (id == R.id.sincronizar_precios) {
                // Two chained callbacks: the confirmation box is given intentoSync, and
                // intentoSync's server request is given intentoLogOut, which returns to
                // MainActivity so the synced prices take effect, as its message says.
                IntentoActividad intentoLogOut=()-> {
                    Toast toast= Toast.makeText(this,"Sincronización completa, cerrando seción para implementar cambios", Toast.LENGTH_LONG);
                    toast.show();
                    Intent intent = new Intent().setClass(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                };
                IntentoActividad intentoSync=()-> {
                    String userCreador= ((VariablesGlobales)getApplication()).getUsuarioConectado();
                    String address= "https://presuobras.example/dev/reset_precios_insumos_user.php?user_creador="+userCreador;
                    JsonActividadesUser jsonSincronizarPrecios= new JsonActividadesUser(address,this,intentoLogOut,"sincronizar_precio_insumo",new TextView(this));
                    jsonSincronizarPrecios.execute();
                };
                MsgBox msgSync= new MsgBox("Aviso","Todos los precios de sus insumos serán sincronizados con los del servidor. Desea Continuar...","Aceptar");
                msgSync.setIntentoActividad(intentoSync,"Cancelar");
                msgSync.show(getSupportFragmentManager(),null);
            }
            if (id == R.id.politicas_privacidad) {
                String stringUrl = "https://presuobras.example/privacidad_app.html";
                Intent intent = new Intent(this,UrlViewer.class);
                intent.putExtra(URL_BUNDLE,stringUrl);
                intent.putExtra(ABRIR_MULTIPLES_URL,false);
                startActivity(intent);
                return true;
            }
            // Both the profile entry and the change-password entry open the profile page through
            // the same account lookup.
            if (id == R.id.ver_perfil) {
                Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1",null);
                cursorUser.moveToFirst();
                String descripcion=cursorUser.getString(1);
                cursorUser.close();
                abrirCuentaManager.abrirCuenta(descripcion,AbrirCuentaManager.ACCION_ABRIR_PERFIL);
                return true;
            }
            if (id == R.id.forget_pass) {
                String stringUrl = "https://presuobras.example/camb_pass.php";
                Intent intent = new Intent(this,UrlViewer.class);
                intent.putExtra(URL_BUNDLE,stringUrl);
                intent.putExtra(ABRIR_MULTIPLES_URL,true);
                startActivity(intent);
                return true;
            }
            if (id == R.id.cambiar_pass) {
                Cursor cursorUser = dbHelper.base_apus.rawQuery("SELECT * FROM usuario_contrasena WHERE 1",null);
                cursorUser.moveToFirst();
                String descripcion=cursorUser.getString(1);
                cursorUser.close();
                abrirCuentaManager.abrirCuenta(descripcion,AbrirCuentaManager.ACCION_ABRIR_PERFIL);
                return true;
            }
            if (id == R.id.chat_linea) {
                String number = "+507 55500000";
                String message = "Hola PresuObras, me pueden ayudar?";
                String url = "https://api.whatsapp.com/send?phone=" + number;
                try  {
                    // The message is URL-encoded. UTF-8 is a standard Java charset, so the catch
                    // is not expected to run.
                    url += "&text=" + URLEncoder.encode(message, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            if (id == R.id.manual_usuario) {
                String stringUrl = "https://presuobras.example/tutorial.pdf";
                Intent intent = new Intent( Intent.ACTION_VIEW);
                intent.setData(Uri.parse(stringUrl));
                startActivity(intent);
            }
            if (id == R.id.glosario_terminos) {
                Toast.makeText(this, "agregar ubicacion del glosario", Toast.LENGTH_LONG).show();
            }
            if (id == R.id.contactenos) {
                String stringUrl = "https://presuobras.example/contactapp.html";
                Intent intent = new Intent(this,UrlViewer.class);
                intent.putExtra(URL_BUNDLE,stringUrl);
                intent.putExtra(ABRIR_MULTIPLES_URL,false);
                startActivity(intent);
                return true;
            }
            if(id == R.id.videos_tutoriales){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.parse("https://www.youtube.com/watch?v=cHa40b-w4TE&list=PLs_OmHqh9vx-H2DKBehLCMIRtbvPYOIZ2");
                intent.setData(uri);
                startActivity(intent);
            }
            return true;
        });
        // Creating a project goes through the BackgroundMulticonexion check, which is handed the
        // step that opens the name dialog; that dialog reports back to abrirGuardarArchivo.
        crearNuevoArchivo.setOnClickListener((v)->{
            IntentoActividad intentoGuardarArchivo = () -> {
                CuadroGuardarDoc cuadroGuardarArchivo = new CuadroGuardarDoc("Crear Nuevo Proyecto", "Nombre del Archivo a Guardar", "Aceptar", "Cancelar", this, abrirGuardarArchivo, 0);
                cuadroGuardarArchivo.show(getSupportFragmentManager(), "tagCuadroGuardarPDF");
            };
            BackgroundMulticonexion backgroundMulticonexion= new BackgroundMulticonexion(this,intentoGuardarArchivo);
            backgroundMulticonexion.verificarMulticonexion();
        });
    }

    /**
     * Reads the connected user's projects and appends one TablaArchivos row per record to
     * contenedor, so callers must clear contenedor first. Column 0 is the id, column 1 the name
     * and column 2 an optional second label, shown as empty when null. With no records the array
     * is empty and nothing is added.
     */
    public void generarListaArchivos(){
        Cursor c= base_apus.rawQuery("SELECT * FROM mis_proyectos WHERE nombre_usuario_mis_proyectos = ?;",new String[]{String.valueOf(((VariablesGlobales)getApplication()).getUsuarioConectado())});
        archivos= new TablaArchivos[c.getCount()];
        c.moveToFirst();
        for(int i=0; i<c.getCount();i++){
            archivos[i]= new TablaArchivos(this);
            archivos[i].armarEtiqueta(c.getString(1),c.isNull(2) ? "" : c.getString(2));
            archivos[i].setNombreArchivo(c.getString(1));
            archivos[i].setIdArchivo(c.getInt(0));
            archivos[i].setTamanoTexto(16);
            contenedor.addView(archivos[i]);
            // The cursor advances only while a next row exists, one step for each row built.
            if(!c.isLast()){
                c.moveToNext();
            }
            archivos[i].setOnClickListener((v)->{
                BackgroundMulticonexion backgroundMulticonexion= new BackgroundMulticonexion(this);
                backgroundMulticonexion.verificarMulticonexion();
                // The row's position is looked up at click time because the loop variable i is not
                // effectively final and can't be used inside the lambda.
                int idArchivo = archivos[contenedor.indexOfChild(v)].getIdArchivo();
                String nombreArchivo= archivos[contenedor.indexOfChild(v)].getNombreArchivo();
                ((VariablesGlobales)getApplication()).setIdArchivoAbierto(idArchivo);
                (( VariablesGlobales)getApplication()).setNombreArchivoAbierto(nombreArchivo);
                // Creates the project's local tables if they are missing, then empties them so the
                // download fills them from scratch; for "obra1" these are apus_obra1,
                // apu_insumo_obra1 and apu_insumo_cantidad_obra1.
                if(dbHelper.verificarProyectoNOExiste(nombreArchivo,base_apus,false)){
                    dbHelper.crearPresupuestoLocal(nombreArchivo,base_apus);
                }
                base_apus.delete("apus_"+nombreArchivo, null,null);
                base_apus.delete("apu_insumo_"+nombreArchivo, null,null);
                base_apus.delete("apu_insumo_cantidad_"+nombreArchivo, null,null);
                String address="https://presuobras.example/dev/proyectos_user.php?user_creador="+((VariablesGlobales)getApplication()).getUsuarioConectado()+"&nombre_proyecto="+nombreArchivo;
                // The download task is given intentoDescargaPresupuesto, which opens
                // ProjectSettings.
                JsonActividadesUser jsonDescargarPresupuestos= new JsonActividadesUser(address,this,intentoDescargaPresupuesto,"descargar_proyectos_user",new TextView(this));
                jsonDescargarPresupuestos.execute();
            });
            // A long press asks to delete the project. After the BackgroundMulticonexion check, a
            // confirmation dialog is shown and the row stays tinted sunflower until eliminar
            // handles the answer. Returning true consumes the press, so the click listener doesn't
            // also fire.
            archivos[i].setOnLongClickListener((v)->{
                IntentoActividad intentoEliminar = () -> {
                    int j = contenedor.indexOfChild(v);
                    String texto = "Esta Seguro que desea Eliminar el Archivo " + archivos[j].getNombreArchivo();
                    CuadroDialogo cuadroDialogo = new CuadroDialogo("Advertencia", texto, "Aceptar", "Cancelar");
                    cuadroDialogo.accionEliminar(eliminar,j);
                    cuadroDialogo.show(getSupportFragmentManager(), "tag");
                    for(int i1=0; i1<archivos[j].getChildCount();i1++){
                        archivos[j].getChildAt(i1).setBackgroundColor(getResources().getColor(R.color.sunflower));
                    }
                };
                BackgroundMulticonexion backgroundMulticonexion= new BackgroundMulticonexion(this,intentoEliminar);
                backgroundMulticonexion.verificarMulticonexion();
                return true;
            });
        }
        c.close();
    }
    /**
     * Project row that carries the database id and name, so listeners can act on the record behind
     * a tapped view.
     */
    static class TablaArchivos extends TablaGestorArchivos{
        private int idArchivo;
        private String nombreArchivo;
        public TablaArchivos(Context context) {
            super(context);
        }

        public int getIdArchivo() {
            return idArchivo;
        }

        public void setIdArchivo(int idArchivo) {
            this.idArchivo = idArchivo;
        }

        public void setNombreArchivo(String nombreArchivo) {
            this.nombreArchivo = nombreArchivo;
        }

        public String getNombreArchivo() {
            return nombreArchivo;
        }
    }
}
