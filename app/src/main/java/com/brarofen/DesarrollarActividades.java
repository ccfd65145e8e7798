/*
 * Declares string keys that name actions on insumos, APUs, APBs and projects: creating, modifying,
 * deleting, downloading and syncing prices. It also declares one callback that receives an index,
 * one of these keys and a list of string values, so an implementer can compare the key with these
 * constants to choose what to do.
 */
package com.brarofen;

import java.util.List;

public interface DesarrollarActividades {
    String CREAR_INSUMO = "crear_insumo";
    String CREAR_APU = "crear_apu";
    String CREAR_APB = "crear_apb";
    String INSERTAR_APU_INSUMO = "insertar_apu_insumo";
    String INSERTAR_APB_INSUMO = "insertar_apb_insumo";

    String CLAVE_ELIMINAR_PROYECTO="eliminar_proyecto";
    String CLAVE_ACTUALIZAR_MIS_PROYECTOS_LOCALES="actualizar_mis_proyectos_locales";
    String CLAVE_CREAR_NUEVO_PROYECTO = "crear_nuevo_proyecto";
    String CLAVE_ELIMINAR_APU="eliminar_apu";
    String CLAVE_ELIMINAR_APB="eliminar_apb";
    String CLAVE_ELIMINAR_INSUMO="eliminar_insumo";
    String CLAVE_MODIFICAR_PROPIEDADES_PROYECTO="modificar_propiedades_proyecto";
    String CLAVE_MODIFICAR_APU="modificar_apu";
    String CLAVE_MODIFICAR_APB="modificar_apb";
    /**
     * These values, and the one for modifying an insumo, separate words with a space rather than
     * an underscore, so matches must use the exact strings.
     */
    String CLAVE_DESCARGA_INSUMOS="descarga insumos";
    String CLAVE_DESCARGA_APUS="descarga apus";
    String CLAVE_DESCARGA_APU_INSUMO="descarga apu_insumo";
    String CLAVE_DESCARGA_APBS="descarga apbs";
    String CLAVE_DESCARGA_APB_INSUMO="descarga apb_insumo";
    String CLAVE_MODIFICAR_INSUMO="modificar insumo";
    String CLAVE_MODIFICAR_APB_INSUMO="modificar_apb_insumo";
    String CLAVE_MODIFICAR_APU_INSUMO="modificar_apu_insumo";
    String CLAVE_ACTUALIZAR_PRECIO_INSUMO="actualizar_precio_insumo";
    String CLAVE_SYNC_PRECIO_INSUMO="sincronizar_precio_insumo";
    String CLAVE_DESCARGAR_PROYECTOS_USUARIO="descargar_proyectos_user";
    String CLAVE_MODIFICAR_PRECIO_INSUMO="modificar_precio_insumo";


    void desarrolloActividad(int indice,String clave, List<String> listaDatos);
}
