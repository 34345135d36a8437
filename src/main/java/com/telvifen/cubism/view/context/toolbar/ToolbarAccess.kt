package com.telvifen.cubism.view.context.toolbar


