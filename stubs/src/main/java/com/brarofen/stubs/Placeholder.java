package com.brarofen.stubs;
class Placeholder {}
