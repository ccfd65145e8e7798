package com.brarofen;

import androidx.appcompat.app.AppCompatActivity;

/** PROVISIONAL: lo completa el issue [budget]. */
public class Presupuesto extends AppCompatActivity {
}
