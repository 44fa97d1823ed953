package com.lornebex.app;
