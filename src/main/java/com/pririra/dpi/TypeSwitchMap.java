package com.pririra.dpi;

class TypeSwitchMap {
}
